/*
 * Both fields stay null until set. The static accessors tie the parser and the handler to the same
 * T, so a setting's parsed value type matches its holder. No accessor synchronizes.
 */
package com.apptimize;

// One registered setting of a SettingsStore: how to parse it and where its value lives.
final class ValueInfo<T> {
    private Parser<T> parser;
    private SettingValue<T> handler;

    static <T> void setParser(ValueInfo<T> info, Parser<T> parser) {
        info.parser = parser;
    }

    static <T> void setHandler(ValueInfo<T> info, SettingValue<T> handler) {
        info.handler = handler;
    }

    static <T> Parser<T> getParser(ValueInfo<T> info) {
        return info.parser;
    }

    static <T> SettingValue<T> getHandler(ValueInfo<T> info) {
        return info.handler;
    }
}
