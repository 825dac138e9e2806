// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: only what the mod calls.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

/** A tree of typed values, backed by a night-config config once the start has loaded the file. */
public class ModConfigSpec implements IConfigSpec {
    private final Config values;
    private final List<ConfigValue<?>> all;
    private CommentedConfig config;

    private ModConfigSpec(Config values, List<ConfigValue<?>> all) {
        this.values = values;
        this.all = all;
    }

    /** The values by path, in sections: each leaf is a {@link ConfigValue}. */
    public UnmodifiableConfig getValues() {
        return values;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /** Takes the loaded config: missing or invalid entries get their defaults, comments are added, and a file is saved. */
    @Override
    public void acceptConfig(CommentedConfig config) {
        for (ConfigValue<?> value : all) {
            // A wrong value goes straight back to its default here; NeoForge clamps an
            // out-of-range number to the nearest bound and drops only the bad elements of a list.
            if (!value.valid.test(config.get(value.path))) config.set(value.path, value.defaultStored());
            if (value.comment != null) config.setComment(value.path, value.comment);
        }
        this.config = config;
        save();
    }

    public void save() {
        if (config instanceof FileConfig file) file.save();
    }

    public static class Builder {
        private final Config values = Config.inMemory();
        private final List<ConfigValue<?>> all = new ArrayList<>();
        private final List<String> section = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            // A comment given just before push waits here for the next value, where NeoForge puts
            // it on the section instead.
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(this, path, defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(this, path, () -> defaultValue, o -> defaultValue.getClass().isInstance(o)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(this, path, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, path, defaultValue, min, max));
        }

        // The new-element supplier only serves a config screen, which the stand-in has not.
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(this, path, () -> defaultValue,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(this, path, defaultValue));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values, List.copyOf(all));
            all.forEach(value -> value.spec = spec);
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.set(value.path, value);
            all.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final String comment;
        final Predicate<Object> valid;
        private final Supplier<T> defaultSupplier;
        ModConfigSpec spec;

        ConfigValue(Builder builder, String name, Supplier<T> defaultSupplier, Predicate<Object> valid) {
            List<String> path = new ArrayList<>(builder.section);
            path.addAll(Arrays.asList(name.split("\\.")));
            this.path = List.copyOf(path);
            this.comment = builder.comment;
            builder.comment = null;
            this.defaultSupplier = defaultSupplier;
            this.valid = valid;
        }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Config not loaded yet: " + path);
            return read(spec.config.get(path));
        }

        public void set(T value) {
            spec.config.set(path, store(value));
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        @SuppressWarnings("unchecked")
        T read(Object stored) {
            return (T) stored;
        }

        Object store(T value) {
            return value;
        }

        Object defaultStored() {
            return store(getDefault());
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, String name, boolean defaultValue) {
            super(builder, name, () -> defaultValue, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, String name, int defaultValue, int min, int max) {
            super(builder, name, () -> defaultValue,
                    o -> o instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max);
        }

        @Override
        Integer read(Object stored) {
            return ((Number) stored).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder builder, String name, double defaultValue, double min, double max) {
            super(builder, name, () -> defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override
        Double read(Object stored) {
            return ((Number) stored).doubleValue();
        }
    }

    /** Kept in the file by constant name. */
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(Builder builder, String name, T defaultValue) {
            // Only the exact constant name passes here; NeoForge's default also accepts a name in
            // another case.
            super(builder, name, () -> defaultValue, o -> o instanceof String s
                    && Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants()).anyMatch(c -> c.name().equals(s)));
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        T read(Object stored) {
            return Enum.valueOf(type, (String) stored);
        }

        @Override
        Object store(T value) {
            return value.name();
        }
    }
}
