package unnamed;

public class Easing
{
    // cubic easing out - decelerating to zero velocity
    // t : current time, b : start value, c : change in value, d : duration
    public static float easeOutCubic(float t, float b, float c, float d) {
        // t is mapped from the range 0..d to -1..0. At t=0 this returns b, at t=d it returns b+c,
        // and at t=d/2 it returns b+0.875c.
        t = t / d - 1;
        return c * (t * t * t + 1) + b;
    }
}
