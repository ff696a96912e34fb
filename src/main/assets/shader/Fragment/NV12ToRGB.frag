precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D y_tex;
uniform sampler2D uv_tex;
void main() {
    float y = 1.164 * (texture2D(y_tex, textureCoordinate).r - 0.0625);
    vec4 c = texture2D(uv_tex, textureCoordinate);
    float u = c.r - 0.5;
    float v = c.a - 0.5;
    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);
}
