package net.zaldatix.voicechatmoderator.client.ui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/**
 * ModMenu integration: registers the config screen factory so ModMenu can open
 * the VCM config UI from the mod list.
 */
public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // ModMenu passes the parent screen to the factory, so VcmConfigScreen needs a constructor
        // taking one.
        return VcmConfigScreen::new;
    }
}
