// Stand-in for Minecraft (net.minecraft.client.sounds.JOrbisAudioStream): holds only what this mod calls.
// No Ogg decoder here (sound output is not rebuilt): the stream's bytes are handed on as they are.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private final InputStream input;
    private final AudioFormat format = new AudioFormat(44100.0F, 16, 2, true, false);

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        return ByteBuffer.wrap(input.readNBytes(size));
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
