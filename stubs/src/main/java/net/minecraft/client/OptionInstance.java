// Stand-in for Minecraft's option value holder (net.minecraft.client, part of the host game).
package net.minecraft.client;

/** One game option's value. */
public final class OptionInstance<T> {
    private T value;

    OptionInstance(T value) {
        this.value = value;
    }

    public T m_231551_() {
        return value;
    }

    public void m_231514_(T value) {
        this.value = value;
    }
}
