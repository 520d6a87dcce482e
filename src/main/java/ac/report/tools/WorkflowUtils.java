package ac.report.tools;

public class WorkflowUtils {

		/**
		 * Transforms the status code to a sensible text
		 *
		 * @param status
		 */
		public static String getStatusText(String status) {
			// Matching is case-sensitive, and null or unlisted codes give "Unknown".
			if(status != null) {
				switch (status) {
					case "approved":
						return "Approved";
					case "rejected":
						return "Rejected";
					case "pending":
						return "Pending";
					case "cancelled":
						return "Cancelled";
					default:
						break;
				}
			}
			return "Unknown";
		}

	}
