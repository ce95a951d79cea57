/*
 * Models one setting row: a key, a display name, an optional integer value with an optional
 * maximum, an enabled flag, and an on/off state that only latchable settings can toggle.
 */
package com.sothree.umano.data;

public final class SettingItem {

    private final SettingKey key;
    private final String name;
    private Integer intValue;
    private boolean active;
    private boolean latchable; //when setting can be turned on and off
    /**
     * Starts true, so a setting stays enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;
    private Integer maxValue;

    public SettingItem(SettingKey key, String name) {
        this.key = key;
        this.name = name;
        this.intValue = null;
        this.maxValue = null;
        this.latchable = false;
    }

    public SettingItem(SettingKey key, String name, String strValue, Integer intValue, Integer maxValue) {
        this(key, name);
        this.intValue = intValue;
        this.maxValue = maxValue;
    }

    /**
     * The only constructor that makes a setting latchable, starting in the given active state.
     */
    public SettingItem(SettingKey key, String name, Integer value, boolean active) {
        this(key, name);
        this.intValue = value;
        this.maxValue = null;
        this.active = active;
        this.latchable = true;
    }

    public SettingKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Integer getIntValue() {
        return intValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Flips active and returns the new state for a latchable setting, so an inactive one returns
     * true. A non-latchable setting is left unchanged and returns false.
     */
    public boolean tryLatch() {
        if(isLatchable()) {
            active = !active;
            return active;
        }
        return false;
    }

    public boolean isLatchable() {
        return latchable;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
