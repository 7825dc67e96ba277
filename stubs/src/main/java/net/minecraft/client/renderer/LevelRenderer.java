// Stand-in for the game's level renderer: owns the section compile dispatcher.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class LevelRenderer {
	private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();

	public SectionRenderDispatcher getSectionRenderDispatcher() {
		return sectionRenderDispatcher;
	}
}
