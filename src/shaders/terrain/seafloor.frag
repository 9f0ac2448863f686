#version 330 core

// the viewport's size in pixels, and the view matrix's inverse from terrain.vert
uniform ivec2 res;
flat in mat4 inv;

// world height of the ground
uniform float seafloor;

out vec4 colour;

void main(){
	vec2 world = (vec4(gl_FragCoord.xy / vec2(res) * 2.0 - 1.0, 0.0, 1.0) * inv).xy;
	if(world.y > seafloor) discard;
	colour = mix(vec4(0.76, 0.66, 0.45, 1.0), vec4(0.35, 0.28, 0.18, 1.0), clamp((seafloor - world.y) / 200.0, 0.0, 1.0));
}
