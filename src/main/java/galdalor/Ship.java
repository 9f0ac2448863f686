/*
 * Simulates a ship on the GPU as a grid of particles, one per image pixel. The constructors build
 * float textures from the image: shipsel with position and velocity, shipselData with each pixel's
 * material mass, strength and hull flag, and springs. One FBO wraps all three. update runs the
 * movement shader into that FBO using the static tuning values and world state, and render calls
 * update before drawing every particle as a point. makeShip loads an image file and picks this
 * class or LegacyShip.
 */
package galdalor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.joml.Vector2d;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import galdalor.engine.FullScreen;
import galdalor.engine.RawModel;
import galdalor.opengl.TexturedFBO;
import galdalor.opengl.shaders.ShaderProgram;
import galdalor.opengl.textures.Texture;
import galdalor.opengl.textures.Texture2D;
import galdalor.utils.FileReader;

public class Ship extends RawModel implements Updatable{
	protected static final ShaderProgram movShader = new ShaderProgram(new File("src/shaders/ship/none.vert"),new File("src/shaders/ship/physics/movement.frag"));
	
	protected static final int datalocp = movShader.getUniformLocation("data");
	protected static final int poslocp = movShader.getUniformLocation("shipsels");
	protected static final int springlocp = movShader.getUniformLocation("spring");
	protected static final int deltaTlocp = movShader.getUniformLocation("delta");
	protected static final int timelocp = movShader.getUniformLocation("time");
	protected static final int wwpos = movShader.getUniformLocation("ww");
	protected static final int whpos = movShader.getUniformLocation("wh");
	protected static final int toolpos = movShader.getUniformLocation("tool");
	protected static final int Kpos = movShader.getUniformLocation("K");
	protected static final int strengthpos = movShader.getUniformLocation("strength");
	protected static final int seafloorpos = movShader.getUniformLocation("seafloor");
	protected static final int dragmulpos = movShader.getUniformLocation("dragmul");
	protected static final int floodspeedpos = movShader.getUniformLocation("floodspeed");
	protected static final int waterweightpos = movShader.getUniformLocation("waterweight");
	protected static final int buoyancypos = movShader.getUniformLocation("buoyancy");
	
	protected static final FullScreen full = new FullScreen();
	
	private static final ShaderProgram renderShader = new ShaderProgram(new File("src/shaders/ship/none.vert"),new File("src/shaders/ship/rendering/constructor.geom"),new File("src/shaders/ship/rendering/render.frag"));
	private static final ShaderProgram renderGhostShader = new ShaderProgram(new File("src/shaders/ship/none.vert"),new File("src/shaders/ship/rendering/constructor.geom"),new File("src/shaders/ship/rendering/renderGhost.frag"));
	private static final int texlocr = renderShader.getUniformLocation("tex");
	private static final int datalocr = renderShader.getUniformLocation("data");
	private static final int poslocr = renderShader.getUniformLocation("pos");
	private static final int matlocr = renderShader.getUniformLocation("mat");
	private static final int gtexlocr = renderGhostShader.getUniformLocation("tex");
	private static final int gdatalocr = renderGhostShader.getUniformLocation("data");
	private static final int gposlocr = renderGhostShader.getUniformLocation("pos");
	private static final int gmatlocr = renderGhostShader.getUniformLocation("mat");
	
	static {
		renderShader.start();
		GL20.glUniform1i(texlocr, 0);
		GL20.glUniform1i(poslocr, 1);
		GL20.glUniform1i(datalocr, 2);
		renderShader.stop();
		
		renderGhostShader.start();
		GL20.glUniform1i(gtexlocr, 0);
		GL20.glUniform1i(gposlocr, 1);
		GL20.glUniform1i(gdatalocr, 2);
		renderGhostShader.stop();
		
		movShader.start();
		GL20.glUniform1i(poslocp, 0);
		GL20.glUniform1i(springlocp, 1);
		GL20.glUniform1i(datalocp, 2);
		movShader.stop();
	}
	
	//vars
	protected static float K = 1.5e5f;//spring value
	/**
	 * These static values, K included, are shared by every Ship and are re-sent as uniforms on
	 * each update, so a setter affects all ships from their next step.
	 */
	protected static float strength = 5e3f;//spring cap strength
	protected static float floodspeed = 1;//flood speed
	protected static float waterweight = 1;//weight per water particle
	protected static float buoyancy = 1;//ammount of weight pushed off
	protected static float dragmul = .005f;//how much water moves with the object
	
	protected final Texture display;
	/**
	 * Four floats per particle, filled by makeShipsels and read back by getData.
	 */
	protected final Texture shipsel;
	/**
	 * Created with no uploaded data; only the movement pass writes it, through the FBO.
	 */
	protected final Texture springs;
	protected final Texture shipselData;
	protected final TexturedFBO fbo;
	protected final World world;
	
	/**
	 * Takes its mesh from the caller and, unlike the public constructor, does not set the render
	 * style to GL_POINTS.
	 */
	protected Ship(int[] inds, float[] verts, ByteBuffer texture,int width, int height, float posx, float posy,World world) {
		super(inds,verts);
		this.world = world;
		this.display = new Texture2D(texture,width,height,GL11.GL_RGBA,GL11.GL_RGBA,GL11.GL_UNSIGNED_BYTE,true);
		display.setParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		display.setParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_LINEAR);
		// Rewinds the image so that the int view taken in makeShipselData starts at the first
		// pixel.
		texture.position(0);
		
		this.springs = new Texture2D(null,width,height,GL11.GL_RGBA,GL30.GL_RGBA32F,GL11.GL_UNSIGNED_INT,false);
		springs.setParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		springs.setParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		
		this.shipsel = new Texture2D(makeShipsels(width,height,posx,posy),width,height,GL11.GL_RGBA,GL30.GL_RGBA32F,GL11.GL_FLOAT,false);
		shipsel.setParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		shipsel.setParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		
		this.shipselData = new Texture2D(makeShipselData(texture,width,height),width,height,GL11.GL_RGBA,GL30.GL_RGBA32F,GL11.GL_FLOAT,false);
		shipselData.setParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		shipselData.setParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		
		// update draws into these textures through three color attachments.
		fbo = new TexturedFBO(width, height, null,shipsel,shipselData,springs);
	}
	
	/**
	 * One vertex per pixel, drawn as points, so each particle reaches the geometry shader as its
	 * own primitive.
	 */
	public Ship(ByteBuffer texture,int width, int height, float posx, float posy,World world) {
		super(makeIndexBuffer(width,height),makeVertexBuffer(width,height));
		this.world = world;
		this.display = new Texture2D(texture,width,height,GL11.GL_RGBA,GL11.GL_RGBA,GL11.GL_UNSIGNED_BYTE,true);
		display.setParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		display.setParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_LINEAR);
		texture.position(0);
		
		this.springs = new Texture2D(null,width,height,GL11.GL_RGBA,GL30.GL_RGBA32F,GL11.GL_UNSIGNED_INT,false);
		springs.setParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		springs.setParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		
		this.shipsel = new Texture2D(makeShipsels(width,height,posx,posy),width,height,GL11.GL_RGBA,GL30.GL_RGBA32F,GL11.GL_FLOAT,false);
		shipsel.setParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		shipsel.setParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		
		this.shipselData = new Texture2D(makeShipselData(texture,width,height),width,height,GL11.GL_RGBA,GL30.GL_RGBA32F,GL11.GL_FLOAT,false);
		shipselData.setParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		shipselData.setParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		
		setRenderStyle(GL11.GL_POINTS);
		fbo = new TexturedFBO(width, height, null,shipsel,shipselData,springs);
	}
	
	/**
	 * Reads the image and its size. The GUI legacy checkbox chooses LegacyShip over Ship, and both
	 * get the same image, size, position and world.
	 */
	public static Ship makeShip(File file,float posx, float posy,World world) throws IOException {
		IntBuffer w = BufferUtils.createIntBuffer(1);
		IntBuffer h = BufferUtils.createIntBuffer(1);
		IntBuffer comp = BufferUtils.createIntBuffer(1);
		ByteBuffer img = FileReader.readImage(file, w, h, comp);
		if(!GaldaLor.getInstance().getGui().legacy.isSelected())
			return new Ship(img,w.get(0),h.get(0),posx,posy,world);
		else
			return new LegacyShip(img,w.get(0),h.get(0),posx,posy,world);
	}

	/**
	 * Indices run in order from 0 to width*height-1; for example, 3 by 2 gives 0 to 5.
	 */
	private static int[] makeIndexBuffer(int width,int height) {
		int[] buffer = new int[width*height];
		for(int i=0;i<width*height;i++) {
			buffer[i]=i;
		}
		return buffer;
	}
	
	/**
	 * Integer pixel coordinates in row-major order with z of 0. For width 4, pixel (1,2) is vertex
	 * 9 at floats 27 to 29.
	 */
	private static float[] makeVertexBuffer(int width,int height) {
		float[] buffer = new float[width*height*3];
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				buffer[(y*width+x)*3+0]=x;
				buffer[(y*width+x)*3+1]=y;
				buffer[(y*width+x)*3+2]=0;
			}
		}
		return buffer;
	}
	
	/**
	 * Centres the grid on posx, posy with zero velocity. For width 4, height 2, posx 10 and posy
	 * 0, the origin is (8,-1), so pixel (3,1) starts at (11,0).
	 */
	private static ByteBuffer makeShipsels(int width, int height,float posx, float posy) {
		ByteBuffer buffer = BufferUtils.createByteBuffer(width*height*4*4);//dx dy vx vy
		FloatBuffer buf = buffer.asFloatBuffer();
		
		float ox = posx-width/2f;
		float oy =posy-height/2f;
		
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				buf.put(new float[] {ox+x,oy+y,0,0});
			}
		}
		
		// The float view keeps its own position, so the returned byte buffer still starts at 0.
		buf.flip();
		return buffer;
	}
	
	/**
	 * Turns each pixel colour into material values. Pure white, and colours with no Materials
	 * entry, become all zeros.
	 */
	private static ByteBuffer makeShipselData(ByteBuffer texture,int width, int height) {
		ByteBuffer result = BufferUtils.createByteBuffer(width*height*4*4);//mass,strength,0,hull
		FloatBuffer fbuffer = result.asFloatBuffer();
		IntBuffer colors = texture.asIntBuffer();
		
		for(int i=0;i<width*height;i++) {
			int color = colors.get(i);
			color&=0xFFFFFF;
			// Keeps the low three bytes and reverses their order, so 0x00112233 becomes
			// 0x00332211. The second mask clears the sign bits that the arithmetic shift copies in
			// when the original lowest byte is 0x80 or more.
			color = Integer.reverseBytes(color)>>8;
			color&=0xFFFFFF;
			
			if(color == 0xFFFFFF) {
				fbuffer.put(new float[] {0,0,0,0});
			}else {
				Materials.Material m = Materials.getMaterial(color);
				if(m==null) {
					fbuffer.put(new float[] {0,0,0,0});
				}else {
					// The third channel stays 0, and the hull flag is stored as 1 or 0.
					fbuffer.put(new float[] {m.getMass(),m.getStrength(),0,m.isHull()?1:0});
				}
			}
		}
		
		fbuffer.flip();
		colors.flip();
		return result;
	}

	public static float getK() {
		return K;
	}

	public static void setK(float k) {
		K = k;
	}
	
	public static float getStrength() {
		return strength;
	}

	public static void setStrength(float strength) {
		Ship.strength = strength;
	}

	public static float getFloodspeed() {
		return floodspeed;
	}

	public static void setFloodspeed(float floodspeed) {
		Ship.floodspeed = floodspeed;
	}

	public static float getBuoyancy() {
		return buoyancy;
	}

	public static void setBuoyancy(float buoyancy) {
		Ship.buoyancy = buoyancy;
	}

	public static float getWaterweight() {
		return waterweight;
	}

	public static void setWaterweight(float waterweight) {
		Ship.waterweight = waterweight;
	}
	
	public static float getDragmul() {
		return dragmul;
	}

	public static void setDragmul(float dragmul) {
		Ship.dragmul = dragmul;
	}
	
	/**
	 * Each call advances the simulation one step before drawing.
	 */
	@Override
	public void render() {
		update();
		
		display.bind(0);
		shipsel.bind(1);
		shipselData.bind(2);
		
		renderShader.start();
		FloatBuffer buf = GaldaLor.getTransformationMatrix().get(BufferUtils.createFloatBuffer(16));
		// Uploaded untransposed, while SeaFloor passes true for the same matrix.
		GL20.glUniformMatrix4fv(matlocr, false, buf);
		super.render();
		renderShader.stop();
		
		shipselData.unbind(2);
		shipsel.unbind(1);
		display.unbind(0);
	}
	
	/**
	 * Draws the mesh with whatever shader and textures the caller has bound, and skips the update
	 * step.
	 */
	protected void meshRender() {
		super.render();
	}
	
	/**
	 * Draws a translucent preview at the cursor, with alpha blending on only for this draw.
	 */
	public void renderGhost() {
		IntBuffer res = BufferUtils.createIntBuffer(4);
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, res);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		display.bind(0);
		shipsel.bind(1);
		shipselData.bind(2);
		
		renderGhostShader.start();
		// Copies the global matrix so it stays untouched, then moves the translation to the cursor
		// in normalized device coordinates. In an 800 by 600 viewport, the cursor at (200,150)
		// maps to (-0.5,0.5). y is negated because window rows grow downward.
		Matrix4f transform = new Matrix4f(GaldaLor.getTransformationMatrix());
		Vector2d pos = GaldaLor.getInstance().getWindow().getCursorPos();
		transform.setTranslation((float)(+2*pos.x/res.get(2)-1), (float)-(+2*pos.y/res.get(3)-1), 0);
		FloatBuffer buf = transform.get(BufferUtils.createFloatBuffer(16));
		GL20.glUniformMatrix4fv(gmatlocr, false, buf);
		super.render();
		renderGhostShader.stop();
		
		shipselData.unbind(2);
		shipsel.unbind(1);
		display.unbind(0);
		
		GL11.glDisable(GL11.GL_BLEND);
	}
	
	/**
	 * Copies shipsel back from the GPU: four floats per particle, in row-major pixel order.
	 */
	public FloatBuffer getData() {
		return shipsel.download();
	}
	
	@Override
	public void update() {
		fbo.bind();
		
		IntBuffer res = BufferUtils.createIntBuffer(4);
		// Saves the viewport and sizes it to the textures so fragments line up with particle
		// texels. It is restored before the FBO is unbound.
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, res);
		GL11.glViewport(0, 0, fbo.getWidth(), fbo.getHeight());
	
		movShader.start();
		
		IntBuffer attachements = BufferUtils.createIntBuffer(3);
		attachements.put(new int[] {GL30.GL_COLOR_ATTACHMENT0,GL30.GL_COLOR_ATTACHMENT1,GL30.GL_COLOR_ATTACHMENT2});
		attachements.flip();
		GL20.glDrawBuffers(attachements);
		
		// Timing, sea size, the tool vector, floor height and tuning values are sent on every
		// step.
		GL20.glUniform1f(deltaTlocp, (float) world.getDeltaT());
		GL20.glUniform1f(timelocp, (float) world.getTimeFromStart());
		GL20.glUniform1f(wwpos, GaldaLor.getInstance().getSea().getWw());
		GL20.glUniform1f(whpos, GaldaLor.getInstance().getSea().getWh());
		GL20.glUniform4f(toolpos, world.getTool().x,world.getTool().y,world.getTool().z,world.getTool().w);
		GL20.glUniform1f(Kpos, K);
		GL20.glUniform1f(strengthpos, strength);
		
		GL20.glUniform1f(seafloorpos, GaldaLor.getInstance().getSeafloor().getSeafloor());
		GL20.glUniform1f(floodspeedpos, floodspeed);
		GL20.glUniform1f(waterweightpos, waterweight);
		GL20.glUniform1f(buoyancypos, buoyancy);
		GL20.glUniform1f(dragmulpos, dragmul);
		
		shipsel.bind(0);
		springs.bind(1);
		shipselData.bind(2);
		
		// Drawing full runs the movement shader over the FBO area, writing the next state of every
		// particle.
		full.render();
		
		shipselData.unbind();
		springs.unbind();
		shipsel.unbind();
		movShader.stop();
		
		GL11.glViewport(res.get(0),res.get(1),res.get(2),res.get(3));
		fbo.unbind();
	}
}
