package net.zaldatix.voicechatmoderator;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entrypoint; it only logs a message.
 * The real work lives in {@link net.zaldatix.voicechatmoderator.client.VoicechatmoderatorClient}.
 */
public class Voicechatmoderator implements ModInitializer {

    public static final String MOD_ID = "voicechatmoderator";
    /**
     * The logger is named "VCM" rather than after MOD_ID, so every log line from this mod carries
     * that short tag.
     */
    public static final Logger LOG = LoggerFactory.getLogger("VCM");

    @Override
    public void onInitialize() {
        LOG.info("VoiceChatModerator common init (client-only mod – nothing to do here)");
    }
}
