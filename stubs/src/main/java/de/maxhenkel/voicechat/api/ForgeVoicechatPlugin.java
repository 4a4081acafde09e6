// Stand-in for the Simple Voice Chat API (de.maxhenkel.voicechat.api.ForgeVoicechatPlugin): holds only what this mod calls.
package de.maxhenkel.voicechat.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface ForgeVoicechatPlugin {
}
