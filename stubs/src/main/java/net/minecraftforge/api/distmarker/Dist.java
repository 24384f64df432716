// Stand-in for Forge's Dist (net.minecraftforge.api.distmarker, part of the Forge host): which side runs.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
