// Stand-in for Minecraft's ChunkResult: a chunk, or why there is none.
package net.minecraft.server.level;

public record ChunkResult<T>(T value, String error) {
    public static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>(value, null);
    }

    public static <T> ChunkResult<T> error(String error) {
        return new ChunkResult<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
