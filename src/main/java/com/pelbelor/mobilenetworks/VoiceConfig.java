/*
 * Declares the NeoForge config spec for voice settings, all placed in a "voice" section. The
 * settings are a proximity toggle, a speakerphone toggle and a speakerphone radius held to 2–32
 * with a default of 12. All values are defined between push and pop, before build, so they belong
 * to that section and to SPEC.
 */
package com.pelbelor.mobilenetworks;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class VoiceConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue PROXIMITY;
    public static final ModConfigSpec.BooleanValue SPEAKERPHONE;
    public static final ModConfigSpec.DoubleValue SPEAKER_RANGE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("voice");
        PROXIMITY = builder
                .comment("Allow normal Simple Voice Chat proximity, including during phone calls.",
                        "False restores private calls only. Voice groups remain disabled.")
                .define("proximityEnabled", true);
        SPEAKERPHONE = builder
                .comment("Allow the optional speakerphone button. Requires proximityEnabled.",
                        "Speakerphone is OFF at the start of every call.")
                .define("speakerphoneEnabled", true);
        SPEAKER_RANGE = builder
                .comment("Speakerphone radius in blocks. Does not change normal proximity range.")
                .defineInRange("speakerphoneRange", 12.0, 2.0, 32.0);
        builder.pop();
        SPEC = builder.build();
    }

    private VoiceConfig() {}
}
