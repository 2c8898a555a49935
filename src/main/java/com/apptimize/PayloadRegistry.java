/*
 * Holds converters for drawable values, keyed by type string, in either a full set of four keys or
 * a basic set of the first three. It serializes a value by wrapping the value's own JSON with its
 * type. Class initialization first fills the keys table, which the provider factories index. It
 * then builds two shared JSON converter types: cachedDeviceJson, with a string, a long and an int
 * field, and cachedConfigJson, with a string, a long, an int and an array of cachedDeviceJson
 * entries.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from create or createBasic, since the constructor is private.
 */
public class PayloadRegistry extends JsonTypeRegistry<DrawableValue> {
    /**
     * Built once during class initialization as an object type with a string, a long and an int
     * field, in that order.
     */
    public static ConverterType<JSONObject> cachedDeviceJson;
    /**
     * Built during class initialization after cachedDeviceJson, which it embeds as the element
     * type of its last, array-valued field.
     */
    public static ConverterType<JSONObject> cachedConfigJson;
    /**
     * The same map handed to the superclass, kept here so getProvider can look converters up by
     * key.
     */
    private Map<String, Converter<?, ? extends DrawableValue>> providers;
    /**
     * Four type keys filled by the static block below. The factories read indexes 0 to 3, and
     * class initialization sets this before any static method can run.
     */
    static final String[] keys;

    /**
     * Builds a fresh map on every call, so two registries never share provider entries. Key 2 maps
     * to an ImageUriConverter and key 1 to a ColorDrawableConverter chained with a ColorConverter,
     * both wrapped in ModelJsonConverter; key 0 maps to a NoDrawableConverter.
     */
    private static Map<String, Converter<?, ? extends DrawableValue>> createBaseProviders(final DrawableMapper mapper) {
        final Map<String, Converter<?, ? extends DrawableValue>> providers = new HashMap<String, Converter<?, ? extends DrawableValue>>();
        providers.put(keys[2], ModelJsonConverter.of(new ImageUriConverter(mapper)));
        providers.put(keys[1], ModelJsonConverter.of(ChainedConverter.of(new ColorDrawableConverter(), new ColorConverter())));
        providers.put(keys[0], new NoDrawableConverter());

        return providers;
    }

    /**
     * Adds keys[3], backed by a DrawableStateConverter that uses the same mapper, on top of the
     * base three entries.
     */
    private static Map<String, Converter<?, ? extends DrawableValue>> createAllProviders(final DrawableMapper mapper) {
        final Map<String, Converter<?, ? extends DrawableValue>> baseProviders = PayloadRegistry.createBaseProviders(mapper);
        baseProviders.put(keys[3], ModelJsonConverter.of(new DrawableStateConverter(mapper)));
        return baseProviders;
    }

    /**
     * Full registry with all four keys.
     */
    public static PayloadRegistry create(final DrawableMapper mapper) {
        return new PayloadRegistry(createAllProviders(mapper));
    }

    /**
     * Registry without the keys[3] state converter, so getProvider(keys[3]) returns null on it.
     */
    public static PayloadRegistry createBasic(final DrawableMapper mapper) {
        return new PayloadRegistry(createBaseProviders(mapper));
    }

    private PayloadRegistry(final Map<String, Converter<?, ? extends DrawableValue>> providers) {
        super(providers);
        this.providers = providers;
    }

    @Override
    public JSONObject toJson(DrawableValue object) throws JSONException {
        // Serializes the value with this registry passed in, then wraps the result under the
        // value's type through the superclass.
        return super.wrap(object.getType(), object.toJson(this));
    }

    @Override
    public Class<DrawableValue> getValueType() {
        return DrawableValue.class;
    }

    /**
     * Returns null for any key this registry was not built with, as HashMap.get does.
     */
    public Converter<?, ? extends DrawableValue> getProvider(String key) {
        return providers.get(key);
    }

    // Decodes the string table, then builds the cached JSON converter types.
    static {
        // The four entries land here in index order 0, 1, 2, 3. The array becomes keys only after
        // the last one is written.
        final String[] decoded = new String[4];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        // Step counter for the outer loop: step -1 handles entry 0, then steps 0, 1 and 2 handle
        // entries 1, 2 and 3. Each pass sets index and step for the next entry and restarts outer.
        int step = -1;
        outer:
        while (true) {
            final int currentStep = step;
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            int position = 0;
            final int limit = length;
            final char[] buffer = chars;
            int mode;
            // A one-character input starts directly in transform mode; longer input first goes
            // through the completion check in mode 1.
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            // Alternates between two modes. Mode 0 transforms the character at position and
            // advances position by one; mode 1 stops once position reaches limit. This way each
            // character is transformed exactly once.
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        final char ch = work[at];
                        final int key;
                        // The key cycles with a period of five over the character position, so
                        // positions 0 and 5 use the same key.
                        switch (position % 5) {
                            case 0:
                                key = 112;
                                break;
                            case 1:
                                key = 83;
                                break;
                            case 2:
                                key = 89;
                                break;
                            case 3:
                                key = 66;
                                break;
                            default:
                                key = 44;
                                break;
                        }
                        // The XOR result is written back into the same buffer, so the string built
                        // at the end holds the transformed characters.
                        work[at] = (char) (ch ^ key);
                        position++;
                        // Leaves after one character; mode 1 then decides whether another
                        // character remains.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= position) {
                    // Interned, so equal key text shares one String instance.
                    final String value = new String(buffer).intern();
                    switch (currentStep) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2: {
                            target[index] = value;
                            // Publishes the finished table before the converter types are built.
                            keys = decoded;
                            ConverterTypeBuilder builder = new ConverterTypeBuilder();
                            String name = "";
                            // A second loop over field names, with the same step scheme. Steps -1,
                            // 0 and 1 add a string, a long and an int field to the device type.
                            // Steps 2 to 5 then add a string, a long, an int and an array of
                            // device entries to the config type.
                            int nameStep = -1;
                            names:
                            while (true) {
                                final int currentNameStep = nameStep;
                                final char[] nameChars = name.toCharArray();
                                final int nameLength = nameChars.length;
                                int namePosition = 0;
                                final int nameLimit = nameLength;
                                final char[] nameBuffer = nameChars;
                                int nameMode;
                                if (nameLength == 1) {
                                    nameMode = 0;
                                } else {
                                    nameMode = 1;
                                }
                                while (true) {
                                    if (nameMode == 0) {
                                        char[] nameWork = nameBuffer;
                                        int nameAt = namePosition;
                                        while (true) {
                                            final char nameCh = nameWork[nameAt];
                                            final int nameKey;
                                            switch (namePosition % 5) {
                                                case 0:
                                                    nameKey = 112;
                                                    break;
                                                case 1:
                                                    nameKey = 83;
                                                    break;
                                                case 2:
                                                    nameKey = 89;
                                                    break;
                                                case 3:
                                                    nameKey = 66;
                                                    break;
                                                default:
                                                    nameKey = 44;
                                                    break;
                                            }
                                            nameWork[nameAt] = (char) (nameCh ^ nameKey);
                                            namePosition++;
                                            if (nameLimit != 0) {
                                                break;
                                            }
                                            nameWork = nameBuffer;
                                            nameAt = nameLimit;
                                        }
                                        nameMode = 1;
                                        continue;
                                    }
                                    if (nameLimit <= namePosition) {
                                        final String fieldName = new String(nameBuffer).intern();
                                        switch (currentNameStep) {
                                            case 0:
                                                builder = builder.add(fieldName, ConverterType.LONG);
                                                name = "";
                                                nameStep = 1;
                                                continue names;
                                            case 1:
                                                // Finishes the device type with its third field. A
                                                // fresh builder is started so the config type's
                                                // fields stay separate.
                                                cachedDeviceJson = builder.add(fieldName, ConverterType.INT).build();
                                                builder = new ConverterTypeBuilder();
                                                name = "";
                                                nameStep = 2;
                                                continue names;
                                            case 2:
                                                builder = builder.add(fieldName, ConverterType.STRING);
                                                name = "";
                                                nameStep = 3;
                                                continue names;
                                            case 3:
                                                builder = builder.add(fieldName, ConverterType.LONG);
                                                name = "";
                                                nameStep = 4;
                                                continue names;
                                            case 4:
                                                builder = builder.add(fieldName, ConverterType.INT);
                                                name = "";
                                                nameStep = 5;
                                                continue names;
                                            case 5:
                                                // Relies on cachedDeviceJson already being built,
                                                // which the step order guarantees. The break outer
                                                // ends this initializer.
                                                cachedConfigJson = builder.add(fieldName, new ArrayConverterType(cachedDeviceJson)).build();
                                                break outer;
                                            default:
                                                builder = builder.add(fieldName, ConverterType.STRING);
                                                name = "";
                                                nameStep = 0;
                                                continue names;
                                        }
                                    }
                                    nameMode = 0;
                                }
                            }
                        }
                        // Step -1 stores entry 0 and moves on to index 1.
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }
}
