/*
 * Acts as an immutable composite key built from a name, an owner type, a target type and a slot.
 * Both equality and hashing combine all four fields, so keys built from equal parts find the same
 * entry in hash-based collections. Any field may be null. hashCode also bumps a shared counter
 * when PayloadBundle.enabled is set.
 */
package com.apptimize;

/*default*/class CacheKey {

    private final String name;

    private final Class<?> ownerType;

    private final Class<?> targetType;

    private final Integer slot;

    public CacheKey(String name, Class<?> ownerType, Class<?> targetType, Integer slot) {

        this.name = name;
        this.ownerType = ownerType;
        this.targetType = targetType;
        this.slot = slot;
    }

    /**
     * Each field is compared null-safely, so two nulls count as equal. The getClass check means an
     * instance of a subclass never equals a plain CacheKey.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        } else if (o == null || this.getClass() != o.getClass()) {
            return false;
        }

        CacheKey cacheKey = (CacheKey) o;
        if (this.name != null ? !this.name.equals(cacheKey.name) : cacheKey.name != null) {
            return false;
        }
        if (this.ownerType != null ? !this.ownerType.equals(cacheKey.ownerType) : cacheKey.ownerType != null) {
            return false;
        } else if (this.slot != null ? !this.slot.equals(cacheKey.slot) : cacheKey.slot != null) {
            return false;
        }
        return this.targetType != null ? this.targetType.equals(cacheKey.targetType) : cacheKey.targetType == null;
    }

    @Override
    public int hashCode() {
        boolean enabled = PayloadBundle.enabled;
        // The steps fold to 41*(37*(31*h(name)+h(owner))+h(target))+h(slot), with int overflow
        // wrapping silently. For example, all fields null and slot Integer 2 gives
        // 41*(37*(0+0)+0)+2 = 2.
        int nameHash = 31 * (this.name != null?this.name.hashCode():0);
        int ownerHash = 37 * (nameHash + (this.ownerType != null?this.ownerType.hashCode():0));
        int targetHash = ownerHash + (this.targetType != null?this.targetType.hashCode():0);
        int scaled = 41 * targetHash;
        int result = scaled + (this.slot != null?this.slot.hashCode():0);
        // The counter bump is a side effect only and never changes the returned hash.
        if(enabled) {
            int counter = BuildFlags.counter;
            counter++;
            BuildFlags.counter = counter;
        }

        return result;
    }
}
