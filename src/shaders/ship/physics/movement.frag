#version 330 core

// One fragment a particle: reads the last state, writes the next one.
uniform sampler2D shipsels; // unit 0: x, y, vx, vy
// unit 1: springs to (x+1,y), (x,y+1), (x+1,y+1), (x-1,y+1), each 0 intact or 1 broken, plus 2 on
// odd passes. The pass reads the textures it writes, so a neighbour may already hold its new
// state; that mark tells which, and its last position is then recovered as x - v * delta.
uniform sampler2D spring;
uniform sampler2D data;     // unit 2: mass, strength, water, hull

uniform float delta;        // step in seconds
uniform float time;
uniform float ww;
uniform float wh;
uniform vec4 tool;          // cursor x, y, reach, mode as integer bits: 1 move, 2 pierce, 3 flood, 4 drain
uniform float K;            // spring stiffness
uniform float strength;     // K times the stretch that breaks a spring of material strength 1
uniform float seafloor;
uniform float dragmul;      // how much water moves with the object
uniform float floodspeed;
uniform float waterweight;  // weight of a particle full of water
uniform float buoyancy;     // weight a submerged particle pushes off

layout(location = 0) out vec4 shipsel;
layout(location = 1) out vec4 shipselData;
layout(location = 2) out vec4 springs;

const float GRAVITY = 80.0;        // world units per second squared
const float STIFFNESS = 0.05;      // K to force a unit of mass and stretch
const float SPRING_DAMPING = 30.0;
const float WATER_DRAG = 400.0;    // dragmul to a rate per second
const float PULL = 20.0;           // how fast Move's spring to the cursor closes the gap, per second
const float SPREAD = 25.0;         // water exchanged a second along an intact spring
const float INFLOW = 5.0;          // water taken in a second through an opening at floodspeed 1

// the neighbours; this texel holds the springs to the first four, the neighbour holds the rest
const ivec2 offsets[8] = ivec2[8](ivec2(1, 0), ivec2(0, 1), ivec2(1, 1), ivec2(-1, 1),
	ivec2(-1, 0), ivec2(0, -1), ivec2(-1, -1), ivec2(1, -1));

// World height of the sea surface at world x; sea.frag holds the same lines.
float surface(float x){
	return wh * 2.0 * sin(x / (ww * 10.0) + time * 0.25)
		+ wh * 0.4 * sin(x / (ww * 4.0) - time * 0.4);
}

bool inReach(vec2 p){
	return distance(p, tool.xy) <= tool.z;
}

void main(){
	ivec2 p = ivec2(gl_FragCoord.xy);
	ivec2 size = textureSize(data, 0);
	vec4 self = texelFetch(shipsels, p, 0);
	vec4 d = texelFetch(data, p, 0);
	vec4 own = texelFetch(spring, p, 0);
	float pass = step(2.0, own.x);
	vec4 broken = mod(own, 2.0);
	shipsel = self;
	shipselData = d;
	springs = broken + 2.0 * (1.0 - pass);
	// empty pixels have no springs and never move
	if(d.x == 0.0) return;

	int mode = floatBitsToInt(tool.w);
	float weight = d.x + d.z * waterweight;
	vec2 force = vec2(0.0, -GRAVITY * weight);
	float water = d.z;
	bool open = false;

	for(int i = 0; i < 8; i++){
		ivec2 q = p + offsets[i];
		vec4 nd = vec4(0.0);
		if(all(greaterThanEqual(q, ivec2(0))) && all(lessThan(q, size))) nd = texelFetch(data, q, 0);
		vec4 held = nd.x == 0.0 ? vec4(0.0) : texelFetch(spring, q, 0);
		if(nd.x == 0.0 || (i < 4 ? broken[i] : mod(held[i - 4], 2.0)) != 0.0){
			open = true;
			continue;
		}
		vec4 other = texelFetch(shipsels, q, 0);
		if(step(2.0, held.x) != pass) other.xy -= other.zw * delta;
		vec2 dp = other.xy - self.xy;
		float len = length(dp);
		vec2 dir = len > 1e-6 ? dp / len : vec2(0.0);
		float stretch = len - length(vec2(offsets[i]));
		// stiffness and damping go with the lighter end's mass, so every material is as stable
		float m = min(d.x, nd.x);
		force += (K * STIFFNESS * stretch + SPRING_DAMPING * dot(other.zw - self.zw, dir)) * m * dir;
		if(i < 4 && (K * abs(stretch) > strength * min(d.y, nd.y)
				|| mode == 2 && (inReach(self.xy) || inReach(other.xy)))) springs[i] = 1.0 + 2.0 * (1.0 - pass);
		// water flows between non-hull particles
		if(d.w == 0.0 && nd.w == 0.0) water += (nd.z - d.z) * SPREAD * delta;
	}

	float depth = surface(self.x) - self.y;
	float submerged = clamp(depth + 0.5, 0.0, 1.0);
	force.y += buoyancy * GRAVITY * submerged;

	// Move holds the particles within reach on a damped spring to the cursor
	if(mode == 1 && inReach(self.xy)) force += ((tool.xy - self.xy) * PULL - self.zw * 2.0) * PULL * weight;

	vec2 v = self.zw + force / weight * delta;
	v *= 1.0 - clamp(dragmul * WATER_DRAG * submerged * delta, 0.0, 1.0);
	vec2 pos = self.xy + v * delta;
	if(pos.y < seafloor){
		pos.y = seafloor;
		v = vec2(0.0);
	}
	shipsel = vec4(pos, v);

	if(open && depth > 0.0) water += floodspeed * INFLOW * delta;
	if(mode == 3 && inReach(self.xy)) water += floodspeed * INFLOW * delta;
	if(mode == 4 && inReach(self.xy)) water -= floodspeed * INFLOW * delta;
	// hull stays dry
	shipselData.z = d.w != 0.0 ? 0.0 : clamp(water, 0.0, 1.0);
}
