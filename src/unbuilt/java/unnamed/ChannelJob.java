/*
 * On start, resumes the intercepted job handle on the shared dispatcher; if that throws, the job
 * is completed with a JobFailure before the error is rethrown.
 */
package unnamed;

public final class ChannelJob extends AbstractJob {
    public final JobHandle jobHandle;

    public ChannelJob(JobScope scope, JobHost host) {
        super(scope, false);
        this.jobHandle = ((JobFactory) host).createJob(this, this);
    }

    @Override
    public final void onStart() {
        try {
            Futures.resume(JobUtils.intercepted(this.jobHandle), Dispatcher.INSTANCE);
        } catch (Throwable thrown) {
            resumeWith(new JobFailure(thrown));
            throw thrown;
        }
    }
}
