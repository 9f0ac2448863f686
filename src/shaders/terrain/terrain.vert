#version 330 core

layout(location = 0) in vec3 position;

// the view matrix, uploaded transposed; the fragments turn their pixels back through its inverse
uniform mat4 mat;
flat out mat4 inv;

void main(){
	inv = inverse(mat);
	gl_Position = vec4(position, 1.0);
}
