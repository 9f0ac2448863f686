#version 330 core

// cell x, cell y, corner 0..3; corner i is the pixel (x + (i & 1), y + (i >> 1))
layout(location = 0) in vec3 position;

uniform sampler2D pos;  // unit 1: x, y, vx, vy
uniform sampler2D data; // unit 2: mass, strength, water, hull
uniform mat4 mat;       // the view matrix

out vec2 uv;      // image pixel coordinates
out float water;

void main(){
	ivec2 cell = ivec2(position.xy);
	int corner = int(position.z);
	ivec2 p = cell + ivec2(corner & 1, corner >> 1);
	uv = vec2(p) + 0.5;
	water = texelFetch(data, p, 0).z;
	gl_Position = mat * vec4(texelFetch(pos, p, 0).xy, 0.0, 1.0);
	// a cell that touches an empty pixel collapses outside the view
	for(int i = 0; i < 4; i++){
		if(texelFetch(data, cell + ivec2(i & 1, i >> 1), 0).x == 0.0) gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
	}
}
