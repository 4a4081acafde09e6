// Stand-in for GeckoLib (software.bernie.geckolib.animation.AnimationController): holds only what this mod calls.
package software.bernie.geckolib.animation;

public class AnimationController<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final java.util.Map<String, RawAnimation> triggerableAnimations = new java.util.HashMap<>();
    protected int transitionLength;
    protected boolean handlesTriggeredAnimations;
    protected RawAnimation triggeredAnimation;
    protected RawAnimation currentRawAnimation;
    protected int stageIndex;
    protected double stageStartTick;
    protected boolean needsStart;
    protected boolean needsReload;
    protected boolean finished;
    protected double animationSpeed = 1.0;
    protected State animationState = State.STOPPED;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        // The transition time is stored but never read and TRANSITIONING is never set, so
        // animations switch at once; GeckoLib blends into each new animation over that many ticks.
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public AnimationController<T> receiveTriggeredAnimations() {
        handlesTriggeredAnimations = true;
        return this;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) {
            return false;
        }
        triggeredAnimation = anim;
        start(anim);
        return true;
    }

    public boolean isPlayingTriggeredAnimation() {
        return triggeredAnimation != null && !finished;
    }

    public void stopTriggeredAnimation() {
        triggeredAnimation = null;
    }

    public void setAnimation(RawAnimation animation) {
        if (animation != null && (needsReload || !animation.equals(currentRawAnimation))) {
            start(animation);
        }
    }

    private void start(RawAnimation animation) {
        currentRawAnimation = animation;
        stageIndex = 0;
        needsStart = true;
        needsReload = false;
        finished = false;
        animationState = State.RUNNING;
    }

    public void forceAnimationReset() {
        needsReload = true;
    }

    public void stop() {
        animationState = State.STOPPED;
    }

    public void setAnimationSpeed(double speed) {
        animationSpeed = speed;
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    public boolean hasAnimationFinished() {
        return finished;
    }

    // One step of the controller: runs the predicate with the state, then advances the current
    // animation's stages by their lengths (known from the model's baked animations, else zero).
    public void process(software.bernie.geckolib.model.GeoModel<T> model, AnimationState<T> state, double tick) {
        state.withController(this);
        PlayState result = PlayState.CONTINUE;
        if (triggeredAnimation != null) {
            if (!triggeredAnimation.equals(currentRawAnimation)) {
                start(triggeredAnimation);
            }
            if (finished || handlesTriggeredAnimations && stateHandler.handle(state) == PlayState.STOP) {
                triggeredAnimation = null;
                needsReload = true;
            }
        }
        if (triggeredAnimation == null) {
            result = stateHandler.handle(state);
        }
        if (result == PlayState.STOP) {
            stop();
            return;
        }
        if (currentRawAnimation == null || finished) {
            stop();
            return;
        }
        animationState = State.RUNNING;
        if (needsStart) {
            needsStart = false;
            stageStartTick = tick;
        }
        java.util.List<RawAnimation.Stage> stages = currentRawAnimation.getAnimationStages();
        // Only stage timing advances here and no bone is ever posed, while GeckoLib's controller
        // applies keyframes to the model's bones.
        while (stageIndex < stages.size()) {
            RawAnimation.Stage stage = stages.get(stageIndex);
            double length = stageLength(model, stage) / Math.max(animationSpeed, 1e-6);
            if (stage.loopType().shouldPlayAgain() || stage.loopType().holdsLastFrame()
                    || (tick - stageStartTick) < length) {
                return;
            }
            stageStartTick += length;
            stageIndex++;
        }
        finished = true;
        animationState = State.STOPPED;
        if (triggeredAnimation != null && triggeredAnimation.equals(currentRawAnimation)) {
            triggeredAnimation = null;
        }
    }

    private double stageLength(software.bernie.geckolib.model.GeoModel<T> model, RawAnimation.Stage stage) {
        Animation anim = model == null ? null : model.getAnimation(animatable, stage.animationName());
        return anim == null ? 0 : anim.length();
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends software.bernie.geckolib.animatable.GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    public enum State {
        RUNNING, TRANSITIONING, PAUSED, STOPPED;
    }
}
