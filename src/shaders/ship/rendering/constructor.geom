#version 330 core

// One point a pixel, at the pixel's (x, y); each becomes its particle's quad.
layout(points) in;
layout(triangle_strip, max_vertices = 4) out;

uniform sampler2D pos;  // unit 1: x, y, vx, vy
uniform sampler2D data; // unit 2: mass, strength, water, hull
uniform mat4 mat;       // the view matrix

out vec2 uv;      // image pixel coordinates
out float water;

void main(){
	ivec2 p = ivec2(gl_in[0].gl_Position.xy);
	vec4 d = texelFetch(data, p, 0);
	if(d.x == 0.0) return;
	vec2 c = texelFetch(pos, p, 0).xy;
	for(int i = 0; i < 4; i++){
		uv = vec2(p) + 0.5;
		water = d.z;
		gl_Position = mat * vec4(c + vec2(i & 1, i >> 1) - 0.5, 0.0, 1.0);
		EmitVertex();
	}
	EndPrimitive();
}
