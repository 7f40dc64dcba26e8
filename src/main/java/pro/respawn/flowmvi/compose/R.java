package pro.respawn.flowmvi.compose;

public final class R {

    private R() {
    }
}
