/*
 * Compiles each given source file as its stage, attaches it to one program object and links it.
 * start makes the program current for the draw calls and uniform writes that follow, and stop
 * clears it. Uniform locations are looked up by name on the linked program. A GL context must be
 * current at construction, because the program id is created in a field initialiser.
 */
package galdalor.opengl.shaders;

import java.io.File;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL32;

import galdalor.utils.FileReader;

/**
 * A linked program built from shader source files; a stage that fails to compile or link throws
 * with the file's name and GL's log.
 */
public class ShaderProgram {

	private final int id = GL20.glCreateProgram();

	public ShaderProgram(File vertex, File fragment){
		this(vertex, null, fragment);
	}

	public ShaderProgram(File vertex, File geometry, File fragment){
		attach(vertex, GL20.GL_VERTEX_SHADER);
		// A null geometry file skips that stage, which is how the two-file constructor builds a
		// program.
		if(geometry != null) attach(geometry, GL32.GL_GEOMETRY_SHADER);
		attach(fragment, GL20.GL_FRAGMENT_SHADER);
		GL20.glLinkProgram(id);
		if(GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == GL11.GL_FALSE)
			throw new RuntimeException("could not link " + vertex + ", " + geometry + ", " + fragment + ":\n" + GL20.glGetProgramInfoLog(id));
	}

	private void attach(File file, int type){
		int shader = GL20.glCreateShader(type);
		GL20.glShaderSource(shader, FileReader.readFile(file.getPath()));
		GL20.glCompileShader(shader);
		if(GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE)
			throw new RuntimeException("could not compile " + file + ":\n" + GL20.glGetShaderInfoLog(shader));
		GL20.glAttachShader(id, shader);
	}

	public int getUniformLocation(String name){
		return GL20.glGetUniformLocation(id, name);
	}

	public void start(){
		GL20.glUseProgram(id);
	}

	public void stop(){
		GL20.glUseProgram(0);
	}

}
