// Stand-in for Fabric Loader's class loading: used as the JVM's system class loader, it defines the game's,
// the mod's and the tests' classes itself, each passed through Mixin's transformer, and leaves the rest to
// its parent. Mixin starts on the first such class, with the mixin configs of each fabric.mod.json.
package standin.loader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class TransformingClassLoader extends ClassLoader {
	private static final String[] CHILD_FIRST = {"net.minecraft.", "com.mojang.", "com.cytevia."};

	static {
		registerAsParallelCapable();
	}

	private volatile IMixinTransformer transformer;

	public TransformingClassLoader(ClassLoader parent) {
		super(parent);
	}

	/** Each fabric.mod.json on the class path. */
	static List<JsonObject> mods() {
		List<JsonObject> mods = new ArrayList<>();
		try {
			for (URL url : Collections.list(TransformingClassLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
				try (InputStream input = url.openStream()) {
					mods.add(JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject());
				}
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		return mods;
	}

	/** The class file as it is on the class path, untransformed. */
	byte[] rawBytes(String name) throws ClassNotFoundException {
		try (InputStream input = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (input == null) {
				throw new ClassNotFoundException(name);
			}
			return input.readAllBytes();
		} catch (IOException exception) {
			throw new ClassNotFoundException(name, exception);
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		boolean childFirst = false;
		for (String prefix : CHILD_FIRST) {
			childFirst |= name.startsWith(prefix);
		}
		if (!childFirst) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded == null) {
				byte[] bytes = transformer().transformClassBytes(name, name, rawBytes(name));
				loaded = defineClass(name, bytes, 0, bytes.length);
			}
			if (resolve) {
				resolveClass(loaded);
			}
			return loaded;
		}
	}

	private IMixinTransformer transformer() {
		if (transformer == null) {
			synchronized (this) {
				if (transformer == null) {
					List<String> configs = new ArrayList<>();
					mods().forEach(mod -> mod.getAsJsonArray("mixins").forEach(config -> configs.add(config.getAsString())));
					transformer = StandinMixinService.start(configs);
				}
			}
		}
		return transformer;
	}
}
