package co.com.syriTro;

public class DistanceAlgorithm {
  /**
   * Mean Earth radius in kilometres, so calculateDistance returns kilometres.
   */
  public static final double AVERAGE_RADIUS_OF_EARTH = 6371;
  /**
   * Takes degrees. Swapping the two points gives the same result because both differences are
   * squared.
   */
  public static double calculateDistance(double latitude1, double longitude1, 
      double latitude2, double longitude2) {
    // Approximates the distance between two sets of coordinates using the Haversine Algorithm
    // a = sin^2(dLat/2) + cos(lat1)*cos(lat2)*sin^2(dLon/2)
    // c = 2*atan2(sqrt(a),sqrt(1-a)) 
    // d = R*c

    double dLat = Math.toRadians(latitude1-latitude2);
    double dLon = Math.toRadians(longitude1-longitude2);
    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
               Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * 
               Math.sin(dLon/2) * Math.sin(dLon/2);
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    double distance = AVERAGE_RADIUS_OF_EARTH * c;
    return distance;
  }
}
