// Stand-in for Minecraft (net.minecraft.world.effect/MobEffectInstance): holds only what this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(amplifier, 255));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() { return effect; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    public boolean isAmbient() { return ambient; }

    public boolean isVisible() { return visible; }

    public boolean showIcon() { return showIcon; }

    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }

    public boolean endsWithin(int ticks) { return !isInfiniteDuration() && duration <= ticks; }

    public boolean is(Holder<MobEffect> other) { return effect.equals(other) || effect.value() == other.value(); }

    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    /** A weaker but longer instance waiting under this one; it takes over when this one runs out. */
    private MobEffectInstance hiddenEffect;

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !isInfiniteDuration() && (duration < other.duration || other.isInfiniteDuration());
    }

    /** Takes a stronger or longer instance of the same effect into this one; true when it changed. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            if (other.isShorterDurationThan(this)) {
                MobEffectInstance was = hiddenEffect;
                hiddenEffect = new MobEffectInstance(this);
                hiddenEffect.hiddenEffect = was;
            }
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (isShorterDurationThan(other)) {
            if (other.amplifier == amplifier) {
                duration = other.duration;
                changed = true;
            } else if (hiddenEffect == null) {
                hiddenEffect = new MobEffectInstance(other);
            } else {
                hiddenEffect.update(other);
            }
        }
        // Vanilla takes the ambient flag only when it turns off or another field changed; here any
        // flag difference copies all three, so a plain instance can turn ambient.
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    /** One game tick on the entity: runs the effect's tick when it asks to, then counts down; false when it ended. */
    public boolean tick(net.minecraft.world.entity.LivingEntity entity, Runnable onExpirationWhenInfinite) {
        if (duration > 0 || isInfiniteDuration()) {
            // Vanilla passes the entity's tickCount instead of the duration for an infinite
            // instance; here a periodic effect with interval 50 gets -1 % 50, which is -1 and
            // never 0, so it never acts.
            if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier) && !effect.value().applyEffectTick(entity, amplifier)) {
                duration = 0;
                hiddenEffect = null;
                return false;
            }
            // Vanilla runs this callback when a hidden instance takes over, not on each tick of an
            // infinite one.
            if (isInfiniteDuration()) onExpirationWhenInfinite.run();
        }
        return tick();
    }

    /** One tick: counts the duration down (the hidden weaker one counts too and takes over at the end); false when all ran out. */
    public boolean tick() {
        if (isInfiniteDuration()) return true;
        if (hiddenEffect != null) hiddenEffect.tick();
        if (duration > 0) duration--;
        if (duration == 0 && hiddenEffect != null) {
            MobEffectInstance next = hiddenEffect;
            duration = next.duration;
            amplifier = next.amplifier;
            ambient = next.ambient;
            visible = next.visible;
            showIcon = next.showIcon;
            hiddenEffect = next.hiddenEffect;
        }
        return duration > 0 || isInfiniteDuration();
    }

    @Override public String toString() { return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
