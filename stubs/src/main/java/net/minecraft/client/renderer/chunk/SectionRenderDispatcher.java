// Stand-in for the game's section compiler: each tick it uploads a few compiled sections and compiles a few more.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
	private static final int PER_TICK = 4;
	private int compileQueue;
	private int toUpload;

	public void queue(int sections) {
		compileQueue += sections;
	}

	public void tick() {
		toUpload -= Math.min(toUpload, PER_TICK);
		int compiled = Math.min(compileQueue, PER_TICK);
		compileQueue -= compiled;
		toUpload += compiled;
	}

	public int getCompileQueueSize() {
		return compileQueue;
	}

	public int getToUpload() {
		return toUpload;
	}
}
