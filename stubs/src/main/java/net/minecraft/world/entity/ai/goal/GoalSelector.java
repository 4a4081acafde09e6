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

    /** Stops goals that can't go on, starts usable goals whose flags are free, then ticks the running ones. */
    public void tick() {
        List<WrappedGoal> sorted = new ArrayList<>(availableGoals);
        sorted.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : sorted) {
            if (w.isRunning() && !w.canContinueToUse()) {
                w.stop();
            }
        }
        EnumSet<Goal.Flag> taken = EnumSet.noneOf(Goal.Flag.class);
        for (WrappedGoal w : sorted) {
            if (w.isRunning()) {
                taken.addAll(w.getFlags());
            }
        }
        for (WrappedGoal w : sorted) {
            if (!w.isRunning() && !overlaps(taken, w.getFlags()) && w.canUse()) {
                w.start();
                taken.addAll(w.getFlags());
            }
        }
        for (WrappedGoal w : sorted) {
            if (w.isRunning()) {
                w.tick();
            }
        }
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
