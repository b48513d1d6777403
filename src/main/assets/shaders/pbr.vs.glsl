// Places each vertex by the world transform, or by the instance's own transform when the mesh is
// drawn instanced.
#ifdef GLSL3
#define attribute in
#define varying out
#endif

attribute vec3 a_position;
uniform mat4 u_projViewTrans;

#ifdef instanced
attribute mat4 i_worldTrans;
#else
uniform mat4 u_worldTrans;
#endif

void main() {
#ifdef instanced
    gl_Position = u_projViewTrans * i_worldTrans * vec4(a_position, 1.0);
#else
    gl_Position = u_projViewTrans * u_worldTrans * vec4(a_position, 1.0);
#endif
}
