// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.GoalSelector): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.getGoal() == goal) {
                if (w.isRunning()) {
                    w.stop();
                }
                availableGoals.remove(w);
            }
        }
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (filter.test(w.getGoal())) {
                if (w.isRunning()) {
                    w.stop();
                }
                availableGoals.remove(w);
            }
        }
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    /** Stops goals that can't go on, starts usable goals whose flags are free or held by lower priorities, then ticks the running ones. */
    public void tick() {
        List<WrappedGoal> sorted = new ArrayList<>(availableGoals);
        sorted.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : sorted) {
            if (w.isRunning() && !w.canContinueToUse()) {
                w.stop();
            }
        }
        for (WrappedGoal w : sorted) {
            if (w.isRunning() || held(sorted, w) || !w.canUse()) {
                continue;
            }
            // It takes its flags from running goals of a lower priority (a higher number), as in the game.
            for (WrappedGoal o : sorted) {
                if (o.isRunning() && overlaps(o.getFlags(), w.getFlags())) {
                    o.stop();
                }
            }
            w.start();
        }
        for (WrappedGoal w : sorted) {
            if (w.isRunning()) {
                w.tick();
            }
        }
    }

    /** A running goal of the same or a higher priority holds one of its flags. */
    private static boolean held(List<WrappedGoal> sorted, WrappedGoal w) {
        for (WrappedGoal o : sorted) {
            if (o.isRunning() && o.getPriority() <= w.getPriority() && overlaps(o.getFlags(), w.getFlags())) {
                return true;
            }
        }
        return false;
    }

    private static boolean overlaps(EnumSet<Goal.Flag> a, EnumSet<Goal.Flag> b) {
        for (Goal.Flag f : b) {
            if (a.contains(f)) {
                return true;
            }
        }
        return false;
    }
}
