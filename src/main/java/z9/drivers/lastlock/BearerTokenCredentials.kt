/*
 * Supplies gRPC call credentials that add an Authorization header of the form "Bearer <token>" to
 * each call made through a stub they are attached to.
 */
package z9.drivers.lastlock

import io.grpc.CallCredentials
import io.grpc.Metadata
import java.util.concurrent.Executor

/**
 * gRPC CallCredentials that injects a Bearer token into request metadata.
 */
internal class BearerTokenCredentials(private val token: String) : CallCredentials() {

    override fun applyRequestMetadata(
        requestInfo: RequestInfo,
        appExecutor: Executor,
        applier: MetadataApplier
    ) {
        // The header is built and handed to the applier on the executor gRPC supplies, and the
        // call goes ahead only once applier.apply runs.
        appExecutor.execute {
            val headers = Metadata()
            headers.put(AUTHORIZATION_KEY, "Bearer $token")
            applier.apply(headers)
        }
    }

    companion object {
        private val AUTHORIZATION_KEY = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER)
    }
}
