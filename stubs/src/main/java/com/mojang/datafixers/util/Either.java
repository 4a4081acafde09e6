// Stand-in for DataFixerUpper (com.mojang.datafixers.util.Either): holds only what this mod calls.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/** One of two values: a left or a right. */
public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft) {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    /**
     * Both factories throw NullPointerException on a null value, unlike DataFixerUpper, whose left
     * and right accept null without a check.
     */
    public static <L, R> Either<L, R> left(L value) { return new Either<>(Objects.requireNonNull(value), null, true); }
    public static <L, R> Either<L, R> right(R value) { return new Either<>(null, Objects.requireNonNull(value), false); }

    public Optional<L> left() { return isLeft ? Optional.of(left) : Optional.empty(); }
    public Optional<R> right() { return isLeft ? Optional.empty() : Optional.of(right); }

    public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
        return isLeft ? l.apply(left) : r.apply(right);
    }

    public Either<L, R> ifLeft(Consumer<? super L> c) {
        if (isLeft) c.accept(left);
        return this;
    }

    public Either<L, R> ifRight(Consumer<? super R> c) {
        if (!isLeft) c.accept(right);
        return this;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Either<?, ?> e && e.isLeft == isLeft && Objects.equals(e.left, left) && Objects.equals(e.right, right); }

    @Override
    public int hashCode() { return Objects.hash(isLeft, left, right); }

    @Override
    public String toString() { return isLeft ? "Left[" + left + "]" : "Right[" + right + "]"; }
}
