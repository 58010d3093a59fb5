/*
 * Parses the media upload's required "s3" object into nested read-only holders. The bucket and
 * both credential strings are required, so a missing one makes its constructor throw JSONException
 * and fails the whole AppConfiguration. An absent endpoint is kept as null instead.
 */
package com.zenmebex.android.data.configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where posted media go: an S3 bucket, its credentials and, when set, the endpoint that serves it.
 */
public class MediaUpload {
    private final S3Configuration s3Configuration;

    public MediaUpload(JSONObject json) throws JSONException {
        s3Configuration = new S3Configuration(json.getJSONObject("s3"));
    }

    public S3Configuration getS3Configuration() {
        return s3Configuration;
    }

    public static class S3Configuration {
        private final String bucket;
        private final String endpoint;
        private final S3Credentials credentials;

        S3Configuration(JSONObject json) throws JSONException {
            bucket = json.getString("bucket");
            // Null rather than an empty string when absent, so a caller can test for it directly.
            endpoint = json.optString("endpoint", null);
            credentials = new S3Credentials(json.getJSONObject("credentials"));
        }

        public String getBucket() {
            return bucket;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public S3Credentials getCredentials() {
            return credentials;
        }
    }

    public static class S3Credentials {
        private final String accessKeyId;
        private final String secretAccessKey;

        S3Credentials(JSONObject json) throws JSONException {
            // Both keys are required; if either is missing, the whole configuration fails to
            // parse.
            accessKeyId = json.getString("access_key_id");
            secretAccessKey = json.getString("secret_access_key");
        }

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getSecretAccessKey() {
            return secretAccessKey;
        }
    }
}
