// Stand-in for Mojang's libraries's com.mojang.math.Axis: only what the mod calls.
package com.mojang.math;

public class Axis {
}
