package tool.cache;

public class SandCacheFlue {
	public static String CACHE_PROVIDER;
}
