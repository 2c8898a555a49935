package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {

    @Override
    public String convert(final CharSequence value) {
        return value == null ? "" : value.toString();
    }

    @Override
    public CharSequence convertBack(final String value) {
        return value;
    }

    @Override
    public Class<String> getResultType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getInputType() {
        return CharSequence.class;
    }
}
