// Stand-in for the game's codec library: only decoding one stored value is needed.
package com.mojang.serialization;

import java.util.Optional;

public interface Codec<A> {
	Optional<A> decode(Object input);
}
