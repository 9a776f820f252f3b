// Stand-in for Simple Voice Chat's VoicechatApi (host stub).
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
    Position createPosition(double x, double y, double z);
}
