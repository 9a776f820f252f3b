// Stand-in for Simple Voice Chat's MicrophoneActivationType (host stub): push-to-talk or voice activation.
package de.maxhenkel.voicechat.voice.client;

public enum MicrophoneActivationType {
    PTT, VOICE
}
