#version 330 core

// the viewport's size in pixels, and the view matrix's inverse from terrain.vert
uniform ivec2 res;
flat in mat4 inv;

uniform float time;
uniform float ww;
uniform float wh;

out vec4 colour;

// World height of the sea surface at world x; movement.frag holds the same lines.
float surface(float x){
	return wh * 2.0 * sin(x / (ww * 10.0) + time * 0.25)
		+ wh * 0.4 * sin(x / (ww * 4.0) - time * 0.4);
}

void main(){
	vec2 world = (vec4(gl_FragCoord.xy / vec2(res) * 2.0 - 1.0, 0.0, 1.0) * inv).xy;
	float depth = surface(world.x) - world.y;
	if(depth < 0.0) discard;
	colour = mix(vec4(0.15, 0.45, 0.75, 0.5), vec4(0.0, 0.1, 0.3, 0.9), clamp(depth / 800.0, 0.0, 1.0));
}
