/* Stand-in server console (placeholder until the stand-in server lands). */
package standin;

public final class Console {
    public static void main(String[] args) {
        System.out.println("stand-in server: not built yet");
    }
}
