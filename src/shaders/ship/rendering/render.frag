#version 330 core

uniform sampler2D tex; // unit 0: the image

in vec2 uv;
in float water;

out vec4 colour;

void main(){
	vec3 c = texelFetch(tex, ivec2(uv), 0).rgb;
	colour = vec4(mix(c, vec3(0.1, 0.3, 0.8), clamp(water, 0.0, 1.0) * 0.7), 1.0);
}
