// Stand-in for Fabric Loader's launch: calls each mod's main entry points, then the stand-in game's main.
package standin.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.api.ModInitializer;

public class Launch {
	public static void main(String[] args) throws Exception {
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		for (JsonObject mod : TransformingClassLoader.mods()) {
			// Only main entry points, given as class names; Fabric also takes member references
			// and client entry points.
			for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
				Class<?> type = Class.forName(entrypoint.getAsString(), true, loader);
				((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
			}
			System.out.println("loaded mod " + mod.get("id").getAsString() + " with " + mod.getAsJsonArray("mixins").size() + " mixin config(s)");
		}
		Class.forName("net.minecraft.client.main.Main", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
	}
}
