// Places each vertex for the depth pass, by the world transform or by the instance's transform.
attribute vec3 a_position;

#ifdef instanced
attribute mat4 i_worldTrans;
uniform mat4 u_projViewTrans;
#else
uniform mat4 u_projViewWorldTrans;
#endif

#ifdef PackedDepthFlag
varying float v_depth;
#endif

void main() {
#ifdef instanced
    vec4 pos = u_projViewTrans * i_worldTrans * vec4(a_position, 1.0);
#else
    vec4 pos = u_projViewWorldTrans * vec4(a_position, 1.0);
#endif
#ifdef PackedDepthFlag
    v_depth = pos.z / pos.w * 0.5 + 0.5;
#endif
    gl_Position = pos;
}
