// Stand-in for the host platform's job kinds (kd.bos).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
