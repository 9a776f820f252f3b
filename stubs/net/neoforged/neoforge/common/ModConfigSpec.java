// Stand-in for the host (NeoForge): config values that start at their defaults; set() and save() change them in memory.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    private boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }

    public void load() {
        loaded = true;
    }

    public static class ConfigValue<T> {
        private T value;

        ConfigValue(T defaultValue) {
            this.value = defaultValue;
        }

        /**
         * Returns the value even before the spec is loaded, which NeoForge refuses.
         */
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        /**
         * Writes nothing here, while NeoForge writes the value to the config file.
         */
        public void save() {
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        public void set(Double value) {
            if (value < min || value > max) throw new IllegalArgumentException("Value out of range: " + value);
            super.set(value);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T defaultValue) {
            super(defaultValue);
        }
    }

    public static class Builder {
        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String path) {
            return this;
        }

        public Builder pop() {
            return this;
        }

        /**
         * The path, comments and push/pop nesting are not recorded here.
         */
        public BooleanValue define(String path, boolean defaultValue) {
            return new BooleanValue(defaultValue);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return new DoubleValue(defaultValue, min, max);
        }

        public <T extends Enum<T>> EnumValue<T> defineEnum(String path, T defaultValue) {
            return new EnumValue<>(defaultValue);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec();
        }
    }
}
