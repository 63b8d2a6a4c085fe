/*
 * Stand-in for the MAD WF (workflow) web service: hands out waiting jobs by queue and records
 * the statuses that notify reports, over MadServer's in-memory store.
 */
package stubs.mad;

import org.apache.axis.AxisFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WF {

  /** The next job not yet handed out whose jobap names that queue, or null. */
  public Document getJob(String queue) throws AxisFault {
    MadServer.signIn();
    synchronized (MadServer.class) {
      for (Document job : MadServer.jobs.values()) {
        String id = job.getDocumentElement().getAttribute("id");
        if (MadServer.handedOut.contains(id)) continue;
        for (Element jobap : MadServer.jobaps(job))
          if (queue.equals(jobap.getAttribute("queue"))) {
            MadServer.handedOut.add(id);
            System.out.println("WF getJob " + queue + ": job " + id);
            return job;
          }
      }
    }
    System.out.println("WF getJob " + queue + ": none");
    return null;
  }

  /** Records the job as sent, with its jobaps' new statuses. */
  public int notify(Document n) throws AxisFault {
    MadServer.signIn();
    synchronized (MadServer.class) {
      MadServer.putJob(n);
    }
    StringBuilder statuses = new StringBuilder();
    for (Element jobap : MadServer.jobaps(n))
      statuses.append(' ').append(jobap.getAttribute("queue")).append('=').append(jobap.getAttribute("status"));
    System.out.println("WF notify job " + n.getDocumentElement().getAttribute("id") + statuses);
    return 0;
  }
}
