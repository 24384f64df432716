// Stand-in for Minecraft's game options (net.minecraft.client, part of the host game).
package net.minecraft.client;

public final class Options {
    /** Hide-GUI flag. */
    public boolean f_92062_;

    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    /** Field of view in degrees. */
    public OptionInstance<Integer> m_231837_() {
        return fov;
    }
}
