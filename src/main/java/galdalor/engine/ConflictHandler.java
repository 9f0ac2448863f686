/*
 * A single yes-or-no callback, so a lambda can serve as the handler.
 */
package galdalor.engine;

/**
 * Decides whether a newly loaded entry replaces one already held under the same key.
 */
public interface ConflictHandler {

	public boolean shouldOverride(Object original, Object replacement);

}
