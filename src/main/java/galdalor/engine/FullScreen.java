/*
 * Builds a fixed quad at z 0 with corners top-left, bottom-left, bottom-right and top-right,
 * indexed as two triangles.
 */
package galdalor.engine;

/**
 * The quad that covers the whole viewport in clip space, two triangles sharing corners 1 and 3.
 */
public class FullScreen extends RawModel {

	public FullScreen(){
		super(new int[]{0,1,3,
				1,2,3},
		new float[]{-1,1,0,
				-1,-1,0,
				1,-1,0,
				1,1,0});
	}

}
