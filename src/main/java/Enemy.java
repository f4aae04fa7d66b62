public final class Enemy extends Mobile {
    public Enemy(byte kind) {
        super(kind);
    }

    @Override
    protected final void interact(Actor other, byte event) {
        // Touching a kind-51 actor starts an attack and sets flags 2 and 4 (mask 6).
        if (other.type.kind == 51) {
            puffAndDrop();
            flags |= 6;
        }
    }
}
