// Stand-in for the host platform's message types (kd.bos).
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Sure
}
