// Stand-in for the Curios API (top.theillusivec4.curios.api.CuriosApi): holds only what this mod calls.
package top.theillusivec4.curios.api;

public class CuriosApi {
}
