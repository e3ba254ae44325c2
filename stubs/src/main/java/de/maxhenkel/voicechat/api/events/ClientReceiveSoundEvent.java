// Stand-in for Simple Voice Chat's received-sound events.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface ClientReceiveSoundEvent {
    UUID getId();

    short[] getRawAudio();

    interface EntitySound extends ClientReceiveSoundEvent {
        float getDistance();
    }

    interface StaticSound extends ClientReceiveSoundEvent {
    }
}
