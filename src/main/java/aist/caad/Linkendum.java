package aist.caad;

// means class can take a link endpoint
public interface Linkendum {

}
