#version 330 core

// the viewport's size in pixels, and the view matrix's inverse from terrain.vert
uniform ivec2 res;
flat in mat4 inv;

out vec4 colour;

void main(){
	vec2 world = (vec4(gl_FragCoord.xy / vec2(res) * 2.0 - 1.0, 0.0, 1.0) * inv).xy;
	colour = mix(vec4(0.8, 0.9, 0.98, 1.0), vec4(0.3, 0.55, 0.9, 1.0), clamp(world.y / 1000.0, 0.0, 1.0));
}
