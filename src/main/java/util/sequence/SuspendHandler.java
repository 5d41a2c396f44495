package util.sequence;

import geometry.GeoPoint;
import kotlin.coroutines.Continuation;

public abstract class SuspendHandler<T> {
    public abstract Object handle(T element, Continuation<? super GeoPoint> continuation);
}
