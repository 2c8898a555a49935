package com.apptimize;

public class RuleCache {

    public static JsonValueMap of(String codeBlockKey, Class<?> declaringClass,
                                      Class<?> variableType)
    {
        return of(codeBlockKey, declaringClass, variableType, null);
    }

    public static JsonValueMap of(String codeBlockKey, Class<?> declaringClass,
                                   Class<?> variableType, Integer line)
    {
        if (codeBlockKey == null) {
            throw new IllegalStateException(messages[1]);
        }
        if (declaringClass == null) {
            throw new IllegalStateException(messages[0]);
        }
        CacheKey key = new CacheKey(codeBlockKey, declaringClass, variableType, line);
        JsonValueMap newRule = cache.get(key);
        if (newRule == null) {
            newRule = new JsonValueMap(new CodeBlockDescriptor(codeBlockKey, declaringClass, variableType, line));
            cache.put(key, newRule);
        }

        return newRule;
    }

    private static final SizedCache<CacheKey, JsonValueMap> cache = new SizedCache<>(10000);

    private static final String[] messages = {"", ""};
}
