package pro.respawn.flowmvi;

public final class R {

    private R() {
    }
}
