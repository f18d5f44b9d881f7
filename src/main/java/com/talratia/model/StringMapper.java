/*
 * A single-instance mapper that casts its input to String, checks it with
 * BrandingConfig2.checkText, and returns it unchanged.
 */
package com.talratia.model;

public final class StringMapper implements BrandingConfig.ValueMapper {
    public static final StringMapper INSTANCE = new StringMapper();

    private StringMapper() {
    }

    @Override
    public final Object apply(Object value) {
        String text = (String) value;
        BrandingConfig2.checkText(text);
        return text;
    }
}
